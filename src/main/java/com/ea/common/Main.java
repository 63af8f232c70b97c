package com.ea.common;

/**
 * The game activity that LaunchActivity starts as getPackageName() + ".Main".
 */
public class Main extends AndroidGcActivity
{
}
