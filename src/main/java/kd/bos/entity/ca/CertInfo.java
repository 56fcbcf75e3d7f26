/*
 * Holds one certificate as the client reads it or as a user's bound certificate is loaded: serial
 * number, public key, name, validity, issuer names, the uid of its subject and whether it is
 * enabled. A certificate without a serial number stands for "no certificate".
 */
package kd.bos.entity.ca;

import java.util.Date;

/**
 * 证书信息。
 */
public class CertInfo {
    /**
     * 证书序列号。
     */
    private String serialNumber;
    /**
     * 公钥。
     */
    private String publicKey;
    /**
     * 证书名称。
     */
    private String certName;
    /**
     * 有效期起。
     */
    private Date begin;
    /**
     * 有效期止。
     */
    private Date end;
    /**
     * 颁发者。
     */
    private String issuer;
    /**
     * 证书颁发机构。
     */
    private String certIssuer;
    /**
     * 证书用户信息。
     */
    private String uid;
    /**
     * 是否启用，0表示禁用。
     */
    private int enable;

    /**
     * 证书序列号。
     *
     * @return 证书序列号
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * 设置证书序列号。
     *
     * @param serialNumber 证书序列号
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * 公钥。
     *
     * @return 公钥
     */
    public String getPublicKey() {
        return publicKey;
    }

    /**
     * 设置公钥。
     *
     * @param publicKey 公钥
     */
    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * 证书名称。
     *
     * @return 证书名称
     */
    public String getCertName() {
        return certName;
    }

    /**
     * 设置证书名称。
     *
     * @param certName 证书名称
     */
    public void setCertName(String certName) {
        this.certName = certName;
    }

    /**
     * 有效期起。
     *
     * @return 有效期起
     */
    public Date getBegin() {
        return begin;
    }

    /**
     * 设置有效期起。
     *
     * @param begin 有效期起
     */
    public void setBegin(Date begin) {
        this.begin = begin;
    }

    /**
     * 有效期止。
     *
     * @return 有效期止
     */
    public Date getEnd() {
        return end;
    }

    /**
     * 设置有效期止。
     *
     * @param end 有效期止
     */
    public void setEnd(Date end) {
        this.end = end;
    }

    /**
     * 颁发者。
     *
     * @return 颁发者
     */
    public String getIssuer() {
        return issuer;
    }

    /**
     * 设置颁发者。
     *
     * @param issuer 颁发者
     */
    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    /**
     * 证书颁发机构。
     *
     * @return 证书颁发机构
     */
    public String getCertIssuer() {
        return certIssuer;
    }

    /**
     * 设置证书颁发机构。
     *
     * @param certIssuer 证书颁发机构
     */
    public void setCertIssuer(String certIssuer) {
        this.certIssuer = certIssuer;
    }

    /**
     * 证书用户信息。
     *
     * @return 证书用户信息
     */
    public String getUid() {
        return uid;
    }

    /**
     * 设置证书用户信息。
     *
     * @param uid 证书用户信息
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * 是否启用，0表示禁用。
     *
     * @return 是否启用
     */
    public int getEnable() {
        return enable;
    }

    /**
     * 设置是否启用。
     *
     * @param enable 是否启用，0表示禁用
     */
    public void setEnable(int enable) {
        this.enable = enable;
    }
}
