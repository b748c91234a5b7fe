// Stand-in for Google Maps' CameraUpdate: a new position, or a new zoom on the current one.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    private final CameraPosition position;
    private final float zoom;

    CameraUpdate(CameraPosition position, float zoom) {
        this.position = position;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        CameraPosition p = position != null ? position
                : new CameraPosition(current.target, zoom, current.tilt, current.bearing);
        // Límites de zoom de un mapa: 2 a 21
        float z = Math.max(2f, Math.min(21f, p.zoom));
        return new CameraPosition(p.target, z, p.tilt, p.bearing);
    }
}
