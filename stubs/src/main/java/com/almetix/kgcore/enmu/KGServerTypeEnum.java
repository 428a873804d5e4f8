/*
 * Stand-in for the maker's enum: which kind of seal server answers.
 */
package com.almetix.kgcore.enmu;

public enum KGServerTypeEnum {
    AUTO, GA
}
