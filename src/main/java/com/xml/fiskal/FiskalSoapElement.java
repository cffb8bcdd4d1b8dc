package com.xml.fiskal;

import com.calnetra.SoapElement;

/**
 * Puts every element in the APIS namespace.
 */
public class FiskalSoapElement extends SoapElement {

    public FiskalSoapElement(String name, String value) {
        super(FiskalUtil.NAMESPACE_APIS, name, value);
    }

    /**
     * Element with a null value.
     */
    public FiskalSoapElement(String name) {
        super(FiskalUtil.NAMESPACE_APIS, name, null);
    }
}
