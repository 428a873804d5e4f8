/*
 * Stand-in for the maker's OFD library's Base64 codec: the same codec as com.almetix.encrypt's.
 */
package com.kgofd.encrypt;

public class KGBase64 extends com.almetix.encrypt.KGBase64 {
}
