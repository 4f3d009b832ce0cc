// Stand-in for the server API: a mutable 3D vector.
package org.bukkit.util;

import java.util.Locale;

public class Vector {

    private double x;
    private double y;
    private double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public Vector add(Vector other) {
        x += other.x;
        y += other.y;
        z += other.z;
        return this;
    }

    public Vector multiply(double factor) {
        x *= factor;
        y *= factor;
        z *= factor;
        return this;
    }

    public Vector normalize() {
        double length = length();
        // A zero vector stays zero here, while Bukkit's normalize divides by the length and yields
        // NaN components.
        return length == 0.0 ? this : multiply(1.0 / length);
    }

    @Override
    public Vector clone() {
        return new Vector(x, y, z);
    }

    @Override
    public String toString() {
        // Adding 0.0 turns -0.0 into 0.0, so a straight shot does not print as "-0.00".
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", x + 0.0, y + 0.0, z + 0.0);
    }
}
