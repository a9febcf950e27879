package com.pelmenix.contentprovider;

import androidx.core.content.FileProvider;

/**
 * The app's FileProvider (authority {@code <package>.ok}), that hands downloaded APKs and
 * recordings to the installer and video players.
 */
public class NextwaveContentProvider extends FileProvider {
}
