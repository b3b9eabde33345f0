/*
 * Pairs each comparison operator symbol with a string ID and converts in both directions by
 * scanning all constants.
 */
package kd.ai.gai.core.enuz;

public enum CompareType {

        EQUAL("67","="),
        NOT_EQUAL("83","!="),
        LIKE("59","like"),
        NOT_LIKE("58","not like"),
        GREATER("21",">"),
        LESS("36","<"),
        GREATER_OR_EQUAL("65",">="),
        LESS_OR_EQUAL("19","<="),
        IN("17","in"),
        BETWEEN("1","between");


        public String getId() {
                return id;
        }

        public String getSymbol() {
                return symbol;
        }

        String id;
        String symbol;

        CompareType(String id, String symbol) {
                this.id = id;
                this.symbol = symbol;
        }

        /**
         * Calls equals on the constant's own ID, so a null or unknown argument returns null rather
         * than throwing. For example, getSymbolById("67") returns "=".
         */
        public static String getSymbolById(String id){
                for(CompareType value:values()){
                        if(value.getId().equals(id)){
                                return value.getSymbol();
                        }
                }
                return null;

        }

        /**
         * The reverse lookup is an exact, case-sensitive match: "like" gives "59", while "LIKE"
         * gives null.
         */
        public static String getIdBySimbol(String symbol){
                for(CompareType value:values()){
                        if(value.getSymbol().equals(symbol)){
                                return value.getId();
                        }
                }
                return null;

        }

}
