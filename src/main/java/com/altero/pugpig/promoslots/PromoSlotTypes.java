package com.altero.pugpig.promoslots;

/**
 * Marketing promos are for readers who don't subscribe, Private ones for subscribers, Generic ones
 * for everybody.
 */
public enum PromoSlotTypes {
    Marketing, Private, Generic
}
