/*
 * Empty interface; implementing it adds no members to PMS.
 */
package com.drataro.sdk;

public interface IPMSConsts {
}
