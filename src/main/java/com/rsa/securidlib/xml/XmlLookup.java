package com.rsa.securidlib.xml;

/**
 * An XML parser the importers are handed; the token file importer reads it as a
 * com.rsa.securidlib.sdtid.XmlReader.
 */
public interface XmlLookup {
}
