package kd.bos.gptas.api.km;

/**
 * DocParser.parse receives this to report progress and check for a stop.
 */
public interface ParseListener {

    /**
     * 是否中断处理，在批量分片、计算时有用
     */
    boolean getStop();

    /**
     * 更新文档解析的进度
     * @param msg 进度
     */
    void updateProgress(String msg);
}
