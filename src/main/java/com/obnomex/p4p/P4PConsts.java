/*
 * Collects, as fields of the one shared instance get, the algorithm, class and method names a
 * purchase signature check looks up by name.
 */
package com.obnomex.p4p;

/** Names for the purchase signature check (key factory, signature algorithm, reflection). */
public class P4PConsts {

    public static final P4PConsts get = new P4PConsts();

    public final String GPIAB3_KEY_FACTORY_ALGORITHM = "RSA";
    public final String GPIAB3_SIGNATURE_ALGORITHM = "SHA1withRSA";
    public final String GPIAB3_SIGNATURE_CLASS = "java.security.Signature";
    public final String GPIAB3_PUBLICKEY_CLASS = "java.security.PublicKey";
    public final String GPIAB3_GETINSTANCE_METHOD = "getInstance";
    public final String GPIAB3_INITVERIFY_METHOD = "initVerify";
    public final String GPIAB3_UPDATE_METHOD = "update";
    public final String GPIAB3_VERIFY_METHOD = "verify";
    /**
     * The name Class.forName uses for byte[], the parameter type of Signature.update and verify.
     */
    public final String GPIAB3_BYTEARRAY_TYPE = "[B";
}
