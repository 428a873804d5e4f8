/*
 * Stand-in for the maker's enum: what the seal server looks a user's seals up by.
 */
package com.almetix.kgcore.enmu;

public enum KGQueryByEnum {
    KEYSN, USERCODE
}
