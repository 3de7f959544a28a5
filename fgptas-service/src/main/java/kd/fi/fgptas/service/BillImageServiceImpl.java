/*
 * Converts the bill image detail that BillImageHelper returns for a bill id into plain maps and
 * lists, so the reply holds only keys and simple values instead of BillImageDetail and ImageDetail
 * objects. The helper's map is reused as the reply: on success its "billImageDetail" entry is
 * replaced, and otherwise the map is returned as received.
 */
package kd.fi.fgptas.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.fgptas.business.audit.BillImageHelper;
import kd.fi.fgptas.common.image.BillImageDetail;
import kd.fi.fgptas.common.image.ImageDetail;

/**
 * 影像中心丰富服务接口
 *
 */
public class BillImageServiceImpl implements IBillImageService {
    @Override
    public Map<String, Object> getBillImageDetail(Long billId) {
        Map<String, Object> billImageDetail = BillImageHelper.getBillImageDetail(billId);
        boolean success = (boolean)billImageDetail.get("success");
        if (success){
            // The typed object is read only when the helper reports success, and it is flattened
            // into dataMap under the keys billId, imageNo, imageState and imageDetailList.
            BillImageDetail billImage = (BillImageDetail)billImageDetail.get("billImageDetail");
            List<ImageDetail> imageDetailList = billImage.getImageDetailList();
            Map<String,Object> dataMap = new HashMap<>(4);
            dataMap.put("billId",billImage.getBillId());
            dataMap.put("imageNo",billImage.getImageNo());
            dataMap.put("imageState",billImage.getImageState());
            List<Map<String,Object>> detailList = new ArrayList<>(imageDetailList.size());
            // Each ImageDetail becomes one map of eight keys, and list order follows the helper's
            // list.
            for (ImageDetail imageDetail : imageDetailList) {
                Map<String,Object> detail = new HashMap<>();
                detail.put("fileId",imageDetail.getFileId());
                detail.put("hasOcrResult",imageDetail.isHasOcrResult());
                detail.put("downloadUrl",imageDetail.getDownloadUrl());
                detail.put("ocrResult",imageDetail.getOrcResult());
                detail.put("source",imageDetail.getSource());
                detail.put("fromAttachZone",imageDetail.isFromAttachZone());
                detail.put("fromImageSys",imageDetail.isFromImageSys());
                detail.put("fileName",imageDetail.getFileName());
                detailList.add(detail);
            }
            dataMap.put("imageDetailList",detailList);
            // This overwrites the typed object in the helper's map, so callers see the map form
            // under the same key.
            billImageDetail.put("billImageDetail",dataMap);
        }

        return billImageDetail;
    }
}
