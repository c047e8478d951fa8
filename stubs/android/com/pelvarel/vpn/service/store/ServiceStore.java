// Stand-in for the VPN engine module: service settings kept in SharedPreferences "service",
// so every instance sees what another wrote (nodes are written by the engine).
package com.pelvarel.vpn.service.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvarel.vpn.service.model.AccessControlMode;

import java.util.HashSet;
import java.util.Set;

public class ServiceStore {
    private final SharedPreferences prefs;

    public ServiceStore(Context context) {
        prefs = context.getSharedPreferences("service", Context.MODE_PRIVATE);
    }

    public boolean isYM() {
        return prefs.getBoolean("ym", false);
    }

    public void setYM(boolean value) {
        prefs.edit().putBoolean("ym", value).apply();
    }

    public String getNodes() {
        return prefs.getString("nodes", null);
    }

    public void setNodes(String value) {
        prefs.edit().putString("nodes", value).commit();
    }

    public AccessControlMode getAccessControlMode() {
        return AccessControlMode.valueOf(prefs.getString("access_control_mode", AccessControlMode.AcceptAll.name()));
    }

    public void setAccessControlMode(AccessControlMode value) {
        prefs.edit().putString("access_control_mode", value.name()).apply();
    }

    public Set<String> getPackages() {
        return new HashSet<>(prefs.getStringSet("packages", new HashSet<>()));
    }

    public void setPackages(Set<String> value) {
        prefs.edit().putStringSet("packages", new HashSet<>(value)).apply();
    }

    public Set<String> getAccessControlPackages() {
        return new HashSet<>(prefs.getStringSet("access_control_packages", new HashSet<>()));
    }

    public void setAccessControlPackages(Set<String> value) {
        prefs.edit().putStringSet("access_control_packages", new HashSet<>(value)).apply();
    }
}
