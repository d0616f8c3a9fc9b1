import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ParticleSystem {
    Particle[] particles;
    public Image[] frames;
    public int gravityX;
    public int gravityY;
    public byte mode = 0;
    public boolean finished;
    public int deadCount;
    public int lifetime;

    static {
        new Random();
    }

    public ParticleSystem(Image image, int count, int lifetime) {
        frames = new Image[1];
        if (image != null) frames[0] = image;
        particles = new Particle[count];
        this.lifetime = lifetime;
    }

    /**
     * images must be non-null, since its length is read before the null check.
     */
    public ParticleSystem(Image[] images, int count, int lifetime) { // frames are cycled across particles
        frames = new Image[images.length];
        if (images != null) {
            for (int i = 0; i < frames.length; i++)
                if (images[i] != null) frames[i] = images[i];
        }
        mode = 1;
        particles = new Particle[count];
        this.lifetime = lifetime;
    }

    public final void addParticle(int index, int x, int y, int vx, int vy, int maxAge) {
        particles[index] = new Particle();
        // Positions are stored in world space by adding the absolute screen offset; paint adds the
        // offset back when drawing.
        particles[index].x = x + Math.abs(Util.baseX);
        particles[index].y = y + Math.abs(Util.baseY);
        particles[index].vx = vx;
        particles[index].vy = vy;
        particles[index].maxAge = maxAge;
        particles[index].remaining = lifetime;
        // In cycled mode particle i uses frame i modulo the frame count, e.g. 5 particles over 2
        // frames gives 0,1,0,1,0.
        particles[index].frameIndex = index % frames.length;
    }

    public final void setGravity(int x, int y) {
        gravityX = x;
        gravityY = y;
    }

    public final void update() {
        if (finished) return;
        deadCount = 0;
        // Every slot must have been filled by addParticle before update or paint, or the loop
        // throws NullPointerException.
        for (int i = 0; i < particles.length; i++) {
            if (!particles[i].dead) {
                particles[i].x += particles[i].vx;
                particles[i].y += particles[i].vy;
                particles[i].vx += gravityX;
                particles[i].vy += gravityY;
                // A particle lives for maxAge+1 updates before it is marked dead.
                particles[i].age++;
                if (particles[i].age > particles[i].maxAge)
                    particles[i].dead = true;
            } else {
                // deadCount counts the dead particles of this update, so finished becomes true
                // once every particle is dead.
                deadCount++;
                if (deadCount >= particles.length) {
                    finished = true;
                    particles[i].remaining--;
                    if (particles[i].remaining >= 1)
                        Effects.instance.spawnParticles(particles[i].x, particles[i].y, 40, 20, 0, 1, false);
                }
            }
        }
    }

    public final void paint(Graphics g) {
        if (finished) return;
        for (int i = 0; i < particles.length; i++) {
            if (!particles[i].dead) {
                if (mode == 0) {
                    if (frames != null && frames[0] != null)
                        g.drawImage(frames[0], particles[i].x + Util.baseX, particles[i].y + Util.baseY, 20);
                } else {
                    if (frames != null && frames[particles[i].frameIndex] != null)
                        g.drawImage(frames[particles[i].frameIndex], particles[i].x + Util.baseX, particles[i].y + Util.baseY, 20);
                }
            }
        }
    }
}
