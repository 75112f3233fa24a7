// Stand-in for the Sceneform fork's Quaternion: a rotation (x, y, z, w); angles are in degrees.
package pro.lanvario.ar.sceneform.math;

public class Quaternion {
    public float x;
    public float y;
    public float z;
    public float w = 1f;

    public Quaternion() {
    }

    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public Quaternion(Quaternion q) {
        this(q.x, q.y, q.z, q.w);
    }

    public Quaternion(Vector3 axis, float angleDegrees) {
        this(axisAngle(axis, angleDegrees));
    }

    public void set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /** This rotation scaled to unit length; a zero quaternion becomes the identity. */
    public Quaternion normalized() {
        float length = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        return length == 0f ? identity() : new Quaternion(x / length, y / length, z / length, w / length);
    }

    public Quaternion inverted() {
        float lengthSquared = x * x + y * y + z * z + w * w;
        if (lengthSquared == 0f) {
            return identity();
        }
        return new Quaternion(-x / lengthSquared, -y / lengthSquared, -z / lengthSquared, w / lengthSquared);
    }

    public static Quaternion identity() {
        return new Quaternion();
    }

    /** The rotation lhs applied after rhs. */
    public static Quaternion multiply(Quaternion lhs, Quaternion rhs) {
        return new Quaternion(
                lhs.w * rhs.x + lhs.x * rhs.w + lhs.y * rhs.z - lhs.z * rhs.y,
                lhs.w * rhs.y - lhs.x * rhs.z + lhs.y * rhs.w + lhs.z * rhs.x,
                lhs.w * rhs.z + lhs.x * rhs.y - lhs.y * rhs.x + lhs.z * rhs.w,
                lhs.w * rhs.w - lhs.x * rhs.x - lhs.y * rhs.y - lhs.z * rhs.z);
    }

    public static Vector3 rotateVector(Quaternion q, Vector3 v) {
        // v' = v + w * t + q x t, with t = 2 * (q x v)
        float tx = 2f * (q.y * v.z - q.z * v.y);
        float ty = 2f * (q.z * v.x - q.x * v.z);
        float tz = 2f * (q.x * v.y - q.y * v.x);
        return new Vector3(
                v.x + q.w * tx + (q.y * tz - q.z * ty),
                v.y + q.w * ty + (q.z * tx - q.x * tz),
                v.z + q.w * tz + (q.x * ty - q.y * tx));
    }

    public static Vector3 inverseRotateVector(Quaternion q, Vector3 v) {
        return rotateVector(new Quaternion(-q.x, -q.y, -q.z, q.w), v);
    }

    /** A rotation of angleDegrees about axis (right-handed). */
    public static Quaternion axisAngle(Vector3 axis, float angleDegrees) {
        Vector3 unit = axis.normalized();
        double half = Math.toRadians(angleDegrees) / 2.0;
        float sin = (float) Math.sin(half);
        return new Quaternion(unit.x * sin, unit.y * sin, unit.z * sin, (float) Math.cos(half));
    }

    /** Rotates about Z, then X, then Y by the given angles in degrees. */
    public static Quaternion eulerAngles(Vector3 eulerAngles) {
        Quaternion qx = axisAngle(Vector3.right(), eulerAngles.x);
        Quaternion qy = axisAngle(Vector3.up(), eulerAngles.y);
        Quaternion qz = axisAngle(Vector3.back(), eulerAngles.z);
        return multiply(multiply(qy, qx), qz);
    }

    /**
     * The rotation that turns +Z onto forwardInWorld and keeps +Y as close as possible to
     * desiredUpInWorld.
     */
    public static Quaternion lookRotation(Vector3 forwardInWorld, Vector3 desiredUpInWorld) {
        Vector3 forward = forwardInWorld.normalized();
        if (forward.lengthSquared() == 0f) {
            return identity();
        }
        Vector3 right = Vector3.cross(desiredUpInWorld, forward).normalized();
        if (right.lengthSquared() == 0f) {
            // up is parallel to forward: any perpendicular will do
            Vector3 other = Math.abs(forward.x) < 0.9f ? Vector3.right() : Vector3.back();
            right = Vector3.cross(other, forward).normalized();
        }
        Vector3 up = Vector3.cross(forward, right);
        // rotation matrix with columns right, up, forward
        float m00 = right.x, m01 = up.x, m02 = forward.x;
        float m10 = right.y, m11 = up.y, m12 = forward.y;
        float m20 = right.z, m21 = up.z, m22 = forward.z;
        float trace = m00 + m11 + m22;
        Quaternion q;
        if (trace > 0f) {
            float s = (float) Math.sqrt(trace + 1f) * 2f;
            q = new Quaternion((m21 - m12) / s, (m02 - m20) / s, (m10 - m01) / s, 0.25f * s);
        } else if (m00 > m11 && m00 > m22) {
            float s = (float) Math.sqrt(1f + m00 - m11 - m22) * 2f;
            q = new Quaternion(0.25f * s, (m01 + m10) / s, (m02 + m20) / s, (m21 - m12) / s);
        } else if (m11 > m22) {
            float s = (float) Math.sqrt(1f + m11 - m00 - m22) * 2f;
            q = new Quaternion((m01 + m10) / s, 0.25f * s, (m12 + m21) / s, (m02 - m20) / s);
        } else {
            float s = (float) Math.sqrt(1f + m22 - m00 - m11) * 2f;
            q = new Quaternion((m02 + m20) / s, (m12 + m21) / s, 0.25f * s, (m10 - m01) / s);
        }
        return q.normalized();
    }

    @Override
    public String toString() {
        return "[x=" + x + ", y=" + y + ", z=" + z + ", w=" + w + "]";
    }
}
