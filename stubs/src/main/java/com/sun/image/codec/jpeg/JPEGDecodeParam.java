/*
 * Stand-in for the JDK's former JPEG codec parameters, gone from the JDK: the TIFF decoder of
 * the served Batik library (batik-awt-util 1.6) names this type when it reads a TIFF, so it must
 * be loadable. Nothing calls its members.
 */
package com.sun.image.codec.jpeg;

public interface JPEGDecodeParam {
}
