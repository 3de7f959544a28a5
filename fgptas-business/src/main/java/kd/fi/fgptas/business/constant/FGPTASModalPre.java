/*
 * Holds the field keys of the attachment pre-processing entity. Header keys sit at top level, and
 * Entry holds the keys of the attachment rows together with the string codes stored in their
 * status fields.
 */
package kd.fi.fgptas.business.constant;

public class FGPTASModalPre {
    public static final String ENTITY_NAME="fgptas_modal_pre_new";
    public static final String ENTITY_OBJECT="entityobject";
    public static final String BILL_ID="billid";
    public static final String BILL_NO="billno";
    public static final String STATUS="status";	
    
    public static class Entry{

        /**
         * This is the row collection key "entryentity", the same string as
         * FGPTASAuditConfig.Entry.ENTRYENTITY, not a separate entity.
         */
        public static final String ENTITY_NAME = "entryentity";
        public static final String ATTACH_TYPE = "attachtype";
        public static final String UNIQUE_ID = "uniqueid";
        public static final String ATTACH_SOURCE="source";
        public static final String ATTACH_NAME="attachname";
        public static final String ATTACH_PATH="relativepath";
        public static final String ATTACH_URL="attachurl";
        public static final String ATTACH_PREVIEW_URL="previewurl";
        public static final String OCR_RESULT="ocrresult";
        public static final String OCR_RESULT_TAG="ocrresult_tag";
        public static final String OCR_SYS="ocrsys";
        public static final String OCR_STATUS="ocrstatus";
        public static final String MIX_SEQ="mixseq";
        public static final String UNKNOW_COUNT="unknowncount";
        @Deprecated
        public static final String GAI_REPO="gairepo";
        public static final String KM_KEY="km_key";
        public static final String KM_ID="kmid";
        /**
         * The field key is "runtimestatus"; its codes are the single letters I, S and F below.
         */
        public static final String RAG_STATUS="runtimestatus";
        public static final String RAG_STATUS_NEW="I";
        public static final String RAG_STATUS_DONE="S";
        public static final String RAG_STATUS_FAIL="F";
        public static final String ATTACH_TEMPLATE = "attachtemplate";
        public static final String AUDIT_ELEMENT_RESULT="auditelementresult";
        public static final String AUDIT_ELEMENT_RESULT_TAG="auditelementresult_tag";
        public static final String AUDIT_ELEMENT_STATUS="auditelementstatus";	
        /**
         * Element-audit status codes "1" to "4" are stored as strings and compared as such.
         */
        public static final String AUDIT_ELEMENT_STATUS_OK_STRUCTURE= "1";
        public static final String AUDIT_ELEMENT_STATUS_OK= "2";
        public static final String AUDIT_ELEMENT_STATUS_FAIL="3";
        public static final String AUDIT_ELEMENT_STATUS_NONE="4";

        public static final String LLM_PARTICIPATES="llmparticipatestatus";
        public static final String MATCH_TEMPLATE_COST="matchtemplatecost";
        public static final String EXTRA_ELEMENT_COST="extractelementcost";
        public static final String MULTI_SCAN_PDF="ismultiscanpdf";
        public static final String SEAL_OCR_STATUS = "sealocrstatus";
        public static final String SEAL_RESULT = "sealresult";
        public static final String SEAL_RESULT_TAG = "sealresult_tag";
        public static final String TEMPLATE_REQUEST_ID = "templaterequestid";
        public static final String EXTRACT_REQUEST_ID = "extractrequestid";
    }

}
