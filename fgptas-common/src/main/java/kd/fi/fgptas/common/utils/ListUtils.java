/*
 * Splits a list into consecutive chunks of num elements, with the last chunk holding the
 * remainder.
 */
package kd.fi.fgptas.common.utils;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    public static <T> List<List<T>> splitList( List<T> list, int num){
        if(list == null || list.isEmpty()){
            return new ArrayList<>(8);
        }
        int size = list.size();
        // Ceiling division: size 10 with num 3 gives 3 + 1 = 4 chunks.
        int count = (size / num) + (size % num >0 ? 1:0);
        List<List<T>> resList = new ArrayList<>(count);
        int i;
        for(i = 0; i < count - 1; i++){
            List<T> subList = list.subList(i * num, (i+1)  *num);
            resList.add(subList);
        }
        // The last chunk runs up to size, e.g. index 9 to 10 above. Every chunk is a subList view
        // backed by the input list.
        resList.add(list.subList(i * num, size));
        return resList;
    }
}
