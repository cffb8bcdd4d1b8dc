/*
 * Builds SOAP elements in the fiscal types namespace, with or without a namespace alias, by
 * passing NAMESPACE_APIS to SoapElement.
 */
package com.xml.fiskal;

import com.calnetra.SoapElement;

public class FiskalSoapElement extends SoapElement {

    public FiskalSoapElement(String name, String nsAlias) {
        super(FiskalUtil.NAMESPACE_APIS, name, nsAlias);
    }

    /**
     * Element with no namespace alias.
     */
    public FiskalSoapElement(String name) {
        super(FiskalUtil.NAMESPACE_APIS, name, null);
    }
}
