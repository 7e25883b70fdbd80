// Stand-in for the EOCore library, which can't be had: which storage figure to read.
package com.ibm.eo.model;

public enum StorageType {
    PHONE_FREE
}
