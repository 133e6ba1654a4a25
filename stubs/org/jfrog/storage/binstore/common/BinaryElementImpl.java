// Stand-in for the storage library's binary descriptor, written from its callers in this module.
package org.jfrog.storage.binstore.common;

import lombok.Value;

import org.jfrog.storage.binstore.ifc.model.BinaryElement;

@Value
public class BinaryElementImpl implements BinaryElement {
    String sha1;
    String sha2;
    String md5;
    long length;
}
