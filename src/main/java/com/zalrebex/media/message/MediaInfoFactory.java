/*
 * An empty final class: it declares no members and does nothing.
 */
package com.zalrebex.media.message;

public final class MediaInfoFactory {
}
