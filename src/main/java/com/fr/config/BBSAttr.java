/*
 * Holds one account's forum login values, each in a Conf holder, and maps three of them to
 * attributes of a BBSAttr XML tag. The password is stored encrypted through SecurityToolbox and
 * decrypted on every read, so callers see plain text while the holder keeps the encrypted form.
 * bbsUid and inShowBBsName have accessors but are neither read nor written by the XML methods.
 */
package com.fr.config;

import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.config.utils.UniqueKey;
import com.fr.security.SecurityToolbox;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

public class BBSAttr extends UniqueKey implements XMLable {


    private static final String TAG_BBS = "BBSAttr";
    private Conf<String> bbsUsername = Holders.simple("");
    /**
     * Starts as null rather than an empty string, and getBbsPassword passes the stored value
     * straight to SecurityToolbox.decrypt.
     */
    private Conf<String> bbsPassword = Holders.simple(null);
    private Conf<Integer> bbsUid = Holders.simple(0);
    private Conf<String> inShowBBsName = Holders.simple("");
    private Conf<String> loginType = Holders.simple(FinePassportLoginType.DEFAULT.getType());

    public String getBbsUsername() {
        return bbsUsername.get();
    }

    public void setBbsUsername(String bbsUsername) {
        this.bbsUsername.set(bbsUsername);
    }

    public String getBbsPassword() {
        return SecurityToolbox.decrypt(bbsPassword.get());
    }

    public void setBbsPassword(String bbsPassword) {
        this.bbsPassword.set(SecurityToolbox.encrypt(bbsPassword));
    }

    public int getBbsUid() {
        return bbsUid.get();
    }

    public void setBbsUid(int bbsUid) {
        this.bbsUid.set(bbsUid);
    }

    public String getInShowBBsName() {
        return inShowBBsName.get();
    }

    public void setInShowBBsName(String inShowBBsName) {
        this.inShowBBsName.set(inShowBBsName);
    }

    public FinePassportLoginType getLoginType() {
        return FinePassportLoginType.get(this.loginType.get());
    }

    public void setLoginType(FinePassportLoginType loginType) {
        this.loginType.set(loginType.getType());
    }

    @Override
    public void readXML(XMLableReader reader) {
        // Acts only when the reader is on a child node named BBSAttr; otherwise every field keeps
        // its value. Missing attributes are read as empty strings.
        if (reader.isChildNode() && TAG_BBS.equals(reader.getTagName())) {
            // Goes through setBbsPassword so the attribute is encrypted before it is stored, which
            // matches writeXML writing the decrypted getBbsPassword result.
            setBbsPassword(reader.getAttrAsString("bbsPassword", ""));
            this.bbsUsername.set(reader.getAttrAsString("bbsUsername", ""));
            this.loginType.set(reader.getAttrAsString("loginType", ""));
        }
    }

    @Override
    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG(TAG_BBS);
        writer.attr("bbsUsername", getBbsUsername());
        writer.attr("bbsPassword", getBbsPassword());
        writer.attr("loginType", this.loginType.get());
        writer.end();
    }

    @Override
    public Object clone() {
        try {
            BBSAttr bbsAttr = (BBSAttr) super.clone();
            // Each of the five holders is replaced by its own clone() result instead of keeping
            // the reference that super.clone() left in the copy.
            bbsAttr.bbsPassword = (Conf<String>) this.bbsPassword.clone();
            bbsAttr.bbsUid = (Conf<Integer>) this.bbsUid.clone();
            bbsAttr.bbsUsername = (Conf<String>) this.bbsUsername.clone();
            bbsAttr.loginType = (Conf<String>) this.loginType.clone();
            bbsAttr.inShowBBsName = (Conf<String>) this.inShowBBsName.clone();
            return bbsAttr;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
