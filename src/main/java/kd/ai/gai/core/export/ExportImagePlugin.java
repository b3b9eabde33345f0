/*
 * Contract for exporting record images; impl() returns a new ExportPicture on each call.
 */
package kd.ai.gai.core.export;

public interface ExportImagePlugin {

    static ExportImagePlugin impl() {
        return new ExportPicture();
    }
    
    public void export(String dataType,Object[] billIds);
}
