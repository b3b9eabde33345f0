// Stand-in for the host platform class kd.bos.openapi.base.custom.info.CustomApiHeader: a request
// header of a custom API.
package kd.bos.openapi.base.custom.info;

public class CustomApiHeader {
    private String name;
    private String desc;
    private String example;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getExample() {
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }
}
