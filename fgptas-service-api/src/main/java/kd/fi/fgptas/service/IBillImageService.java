package kd.fi.fgptas.service;

import java.util.Map;

/**
 * Contract for fetching one bill's image details, looked up by its pkId.
 */
public interface IBillImageService {
    /**
     * 获取单据影像详情
     *
     * @param pkId 单据pkId
     * @return 单据影像详情
     */
    Map<String, Object> getBillImageDetail(Long pkId);


}
