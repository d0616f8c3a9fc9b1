/*
 * One particle of a ParticleSystem: its position, velocity, age and frame.
 */
public final class Particle {

    int x;
    int y;
    int vx;
    int vy;
    int age;
    int maxAge;
    int remaining;
    int frameIndex;
    boolean dead;
}
