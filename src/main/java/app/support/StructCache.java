/*
 * Holds one shared set of parsed data structs for the process, created on the first getInstance
 * call. Each getter builds an empty struct the first time and returns that same object afterwards,
 * so the getters never return null. reset drops six of the eight structs and keeps homeNew and
 * loginTv.
 */
package app.support;

import tv.galsania.edu.art.struct.impl.StructConfig;
import tv.galsania.edu.art.struct.impl.StructHome;
import tv.galsania.edu.art.struct.impl.StructHomeNew;
import tv.galsania.edu.art.struct.impl.StructLoginTv;
import tv.galsania.edu.art.struct.impl.StructLogout;
import tv.galsania.edu.art.struct.impl.StructRecent;
import tv.galsania.edu.art.struct.impl.StructSession;
import tv.galsania.edu.art.struct.impl.StructUserDetail;

public class StructCache {
    /**
     * Created lazily by getInstance; nothing here resets it.
     */
    public static StructCache instance;

    /**
     * These public fields may be null until the matching getter runs. Reading them directly skips
     * the lazy creation.
     */
    public StructSession session;
    public StructConfig config;
    public StructHome home;
    public StructHomeNew homeNew;
    public StructLoginTv loginTv;
    public StructLogout logout;
    public StructRecent recent;
    public StructUserDetail userDetail;

    public static StructCache getInstance() {
        if (instance == null) {
            instance = new StructCache();
        }

        return instance;
    }

    /**
     * After reset, the next getter call for a cleared struct creates a fresh empty one instead of
     * returning old data.
     */
    public void reset() {
        this.home = null;
        this.userDetail = null;
        this.recent = null;
        this.logout = null;
        this.session = null;
        this.config = null;
    }

    public StructSession getSession() {
        // For example, the first getSession creates a StructSession and stores it. Later calls
        // return that same object until reset clears it.
        return (this.session == null) ? (this.session = new StructSession()) : this.session;
    }

    public StructConfig getConfig() {
        return (this.config == null) ? (this.config = new StructConfig()) : this.config;
    }

    public StructHome getHome() {
        return (this.home == null) ? (this.home = new StructHome()) : this.home;
    }

    public StructHomeNew getHomeNew() {
        return (this.homeNew == null) ? (this.homeNew = new StructHomeNew()) : this.homeNew;
    }

    public StructLoginTv getLoginTv() {
        return (this.loginTv == null) ? (this.loginTv = new StructLoginTv()) : this.loginTv;
    }

    public StructLogout getLogout() {
        return (this.logout == null) ? (this.logout = new StructLogout()) : this.logout;
    }

    public StructRecent getRecent() {
        return (this.recent == null) ? (this.recent = new StructRecent()) : this.recent;
    }

    public StructUserDetail getUserDetail() {
        return (this.userDetail == null) ? (this.userDetail = new StructUserDetail()) : this.userDetail;
    }

}
