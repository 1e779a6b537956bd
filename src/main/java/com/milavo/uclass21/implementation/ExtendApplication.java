package com.milavo.uclass21.implementation;

import m.client.android.library.core.common.MorpheusApplication;

/**
 * App 시작 진입 Entry Point
 */
public class ExtendApplication extends MorpheusApplication {
}
