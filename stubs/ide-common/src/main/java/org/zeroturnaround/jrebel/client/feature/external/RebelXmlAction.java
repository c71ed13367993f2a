// Stand-in for the maker's client library: what switched a module's rebel.xml generation.
package org.zeroturnaround.jrebel.client.feature.external;

public enum RebelXmlAction {
    AUTOCONVERT, AUTOCONVERT_UNDO, BULK_CONVERT_EXTERNAL, BULK_CONVERT_IDE, MANUAL_CONVERT_EXTERNAL, MANUAL_CONVERT_IDE
}
