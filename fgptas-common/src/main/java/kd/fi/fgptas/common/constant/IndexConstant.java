/*
 * Localized labels for index analysis dimensions. Each getter resolves its Chinese default text
 * through ResManager on every call, using key IndexConstant_N in the common project's resources.
 * DIMENSION_LIST gathers six of these labels, and two entity name constants sit alongside them.
 */
package kd.fi.fgptas.common.constant;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

public class IndexConstant {
    public static String getOVERALL(){
        return ResManager.loadKDString("整体表现",
                "IndexConstant_0",
                ProjectName.COMMON, new Object[0]);
    }

    public static String getYINGLI(){
        return ResManager.loadKDString("盈利能力",
                "IndexConstant_1",
                ProjectName.COMMON, new Object[0]);
    }

    public static String getZICHAN(){
        return ResManager.loadKDString("资产质量",
                "IndexConstant_2",
                ProjectName.COMMON, new Object[0]);
    }

    public static String getCHANGZHAI(){
        return ResManager.loadKDString("偿债能力",
                "IndexConstant_3",
                ProjectName.COMMON, new Object[0]);
    }

    public static String getCHENGZHANG(){
        return ResManager.loadKDString("成长能力",
                "IndexConstant_4",
                ProjectName.COMMON, new Object[0]);
    }

    public static String getYINGYUN(){
        return ResManager.loadKDString("营运能力",
                "IndexConstant_5",
                ProjectName.COMMON, new Object[0]);
    }

    public static String getXIANJIN(){
        return ResManager.loadKDString("现金流",
                "IndexConstant_6",
                ProjectName.COMMON, new Object[0]);
    }

    public static String getZONGHEDEFEN(){
        return ResManager.loadKDString("整体综合得分",
                "IndexConstant_7",
                ProjectName.COMMON, new Object[0]);
    }


    /**
     * Built once during class initialisation, so it holds the labels resolved then, not at each
     * use. It leaves out the OVERALL and ZONGHEDEFEN labels, and its order differs from the key
     * numbering. Arrays.asList makes it fixed-size, so add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> DIMENSION_LIST = Arrays.asList(getYINGLI(),getYINGYUN(),getZICHAN(),getCHANGZHAI(),getCHENGZHANG(),getXIANJIN());


    public final static String FGPTAS_INDEX = "fgptas_index";

    public final static String FAF_INDEX = "pa_fasindex";

}
