// Stand-in for the storage library's binary descriptor, written from its callers in this module.
package org.jfrog.storage.binstore.ifc.model;

public interface BinaryElement {
    String getSha1();

    String getSha2();

    String getMd5();

    long getLength();
}
