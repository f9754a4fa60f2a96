package com.zalravel.tzt.android.struct;

/**
 * One node of a TztXmlNodeList.
 */
public class TztXmlNode {
}
