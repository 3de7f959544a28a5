/*
 * Contract for parsing a document stream into a string result; parse is the only method
 * implementers must write, and the rest default to empty values, ignore the split type, and report
 * not async.
 */
package kd.bos.gptas.api.km;

import java.io.IOException;
import java.io.InputStream;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface DocParser {


    default String getFileType(){
        return "";
    }

    default String getWarnMsg() {
        return "";
    }

    default void setSplitType(String split_type) {
    }

    default boolean isAsync() {
        return false;
    }

    String parse(InputStream inputStream,String fileId,ParseListener listener) throws IOException;
}
