/*
 * Empty class marked with TargetApi level 20; it declares no members.
 */
package com.teldedex.batteryguru.apiwrapper;

import android.annotation.TargetApi;

@TargetApi(20)
public abstract class APILevel21Wrapper
{
}
