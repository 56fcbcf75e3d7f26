// Platform stand-in for kd.bos.form.control.Toolbar: carries the certificate the client read.
package kd.bos.form.control;

import kd.bos.entity.ca.CertInfo;

public class Toolbar extends Control {

    private CertInfo certInfo;

    public Toolbar(String key) {
        super(key);
    }

    public CertInfo getCertInfo() {
        return certInfo;
    }

    public void setCertInfo(CertInfo certInfo) {
        this.certInfo = certInfo;
    }
}
