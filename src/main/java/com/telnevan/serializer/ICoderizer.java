/*
 * Converts objects to and from ICoder trees. encode and coderize build the trees, the decode
 * methods create or fill objects, and normalize unwraps to plain values.
 */
package com.telnevan.serializer;

import com.telnevan.ICoder;
import com.telnevan.model.HZHMap;

import java.util.Map;

public interface ICoderizer {

    /**
     * 注册，可以根据需要创建一些全局独有的数据
     */
    void register(Class<?> clazz);

    /**
     * to a HZHMap
     */
    HZHMap encode(Object obj);

    <T> T decode(Map<String, ? extends ICoder> properties, Class<T> clazz);

    void decode(Map<String, ? extends ICoder> properties, Object obj);

    ICoder coderize(Object obj);

    Object normalize(ICoder coder);

}
