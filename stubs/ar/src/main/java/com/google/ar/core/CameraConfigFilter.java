// Stand-in for ARCore's CameraConfigFilter: accepts every camera config.
package com.google.ar.core;

public class CameraConfigFilter {
    public CameraConfigFilter(Session session) {
    }
}
