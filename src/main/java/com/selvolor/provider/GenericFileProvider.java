/*
 * Subclasses the support-library FileProvider without adding or changing any behavior.
 */
package com.selvolor.provider;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {

    public GenericFileProvider() {
        super();
    }
}
