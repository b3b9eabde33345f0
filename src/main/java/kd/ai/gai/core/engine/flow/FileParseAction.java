/*
 * Adds two mutable settings to Action through plain getters and setters; the parse way stays null
 * until set, since no constructor or initializer assigns it.
 */
package kd.ai.gai.core.engine.flow;

public class FileParseAction extends Action {

    /** 是否前端可见，决定节点前端展示进行中的Loading ,默认不显示*/
    private boolean showProgress;

    /** 文件解析方式*/
    private String fileParseWay;

    public boolean isShowProgress() {
        return showProgress;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public String getFileParseWay(){
        return fileParseWay;
    }
    public void setFileParseWay(String fileParseWay){
        this.fileParseWay = fileParseWay;
    }

}
