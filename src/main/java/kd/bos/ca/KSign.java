/*
 * Computes the texts that the client signs: each clear text is replaced by the Base64 of the
 * SHA-256 digest of its UTF-8 bytes, under the same key.
 */
package kd.bos.ca;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 签名数据计算
 */
public class KSign {

    /**
     * 计算待签数据的摘要
     *
     * @param clearTexts 明文，键为数据标识
     * @return 摘要（SHA-256，Base64），键不变
     * @throws NoSuchAlgorithmException 无摘要算法时
     */
    public static Map<Object, Object> calculateSignTexts(Map<Object, Object> clearTexts) throws NoSuchAlgorithmException {
        Map<Object, Object> signTexts = new LinkedHashMap<>(clearTexts.size());
        for (Map.Entry<Object, Object> entry : clearTexts.entrySet()) {
            Object value = entry.getValue();
            // Non-text values are digested in their JSON form.
            String text = value instanceof String ? (String) value : SerializationUtils.toJsonString(value);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            signTexts.put(entry.getKey(), Base64.getEncoder().encodeToString(digest.digest(text.getBytes(StandardCharsets.UTF_8))));
        }
        return signTexts;
    }
}
