/*
 * Empty class marked for API level 17; it declares no members.
 */
package com.teldedex.batteryguru.apiwrapper;

import android.annotation.TargetApi;

@TargetApi(17)
public class APILevel17Wrapper
{
}
