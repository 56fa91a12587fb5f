/*
 * A mutable pair of strings: the signee's name and the Base64 signature. Both have setters, so
 * rows can be built in code.
 */
package net.rallalia.mobi.model;

/**
 * Row of the signature list: the signee's name and the Base64 image.
 */
public class SignatureModel {

    private String name;
    private String signature;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
