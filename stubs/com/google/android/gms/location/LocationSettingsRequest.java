// Stand-in for Google Play services' LocationSettingsRequest: Play services can't run here; the
// settings check only asks whether a provider is on, so the request holds nothing.
package com.google.android.gms.location;

public class LocationSettingsRequest {

    public static class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
