/*
 * Runs one shared background daemon thread that watches the parent directories of registered files
 * for deletions and modifications and forwards matching events to per-file listeners. Listeners
 * are keyed by file path, while WatchKeys map to directories; a directory is registered when its
 * first watched file is added and cancelled when its last one is removed. Events are delivered on
 * the watcher thread, except the synthetic deletions sent when a directory key becomes invalid,
 * which run on the JavaFX application thread.
 */
package com.lb.io;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;

public class FileWatcherService implements Runnable {
	
	private static FileWatcherService inst;
	
	private WatchService watcher;
	/**
	 * Each registered WatchKey mapped to the directory it watches.
	 */
	private Map<WatchKey,Path> keys; //Directory.
	/**
	 * Listeners per watched file path; a path is present only while its list is non-empty.
	 */
	private Map<Path,ArrayList<EventListener>> listeners; //Files!
    private volatile boolean isAlive;
    
    private FileWatcherService() throws IOException {
    	watcher = FileSystems.getDefault().newWatchService();
    	keys = new HashMap<WatchKey,Path>();
    	listeners = new HashMap<Path,ArrayList<EventListener>>();
    	isAlive = true;
    	
    	Thread thread = new Thread(this);
    	thread.setDaemon(true);
    	thread.start();
    }
        
    public static synchronized FileWatcherService getInstance() throws IOException {
    	if(inst == null)
    		inst = new FileWatcherService();
    	return inst;
    }
    
    /**
     * Paths must be in the same form that dir.resolve later produces for events, since dispatch
     * matches by Path equality. A duplicate listener is added a second time and is then called
     * twice per event.
     */
    public synchronized void addListener(EventListener listener, Path path) throws IOException {
    	if(!listeners.containsKey(path)) {
    		listeners.put(path, new ArrayList<EventListener>());
    		addWatchPath(path);
    	}
    	
        listeners.get(path).add(listener);
    }
    
    /**
     * The path's entry is removed before removeWatchPath runs, so that scan sees only the
     * remaining files when deciding whether the directory is still needed.
     */
    public synchronized void removeListener(EventListener listener, Path path) {
    	if(listeners.containsKey(path)) {
    		listeners.get(path).remove(listener);
    		if(listeners.get(path).isEmpty()) {
    			listeners.remove(path);
    			removeWatchPath(path);
    		}
    	}
    }
    	
    private void addWatchPath(Path path) throws IOException {
    	register(path.getParent());
    }
    
    private void removeWatchPath(Path path) {
    	boolean dirInUse = false;
    	for(Path p : listeners.keySet())
    		if(p.getParent().equals(path.getParent())) {
    			dirInUse = true;
    			break;
    		}
    	
    	if(!dirInUse)
    		unregister(path.getParent());
    }
    
    /**
     * Registering a directory that is already in the map is skipped, so a directory shared by
     * several files holds one key.
     */
    protected void register(Path dir) throws IOException {
        if(!keys.values().contains(dir)) {
	        WatchKey key = dir.register(watcher, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
	        keys.put(key, dir);
        }
    }
    
    /**
     * Finds the key by scanning the map's values; an unknown directory is ignored.
     */
    protected void unregister(Path dir) {        
    	WatchKey key = null;
    	for(Map.Entry<WatchKey,Path> e : keys.entrySet()) {
    		if(e.getValue().equals(dir)) {
    			key = e.getKey();
    			break;
    		}
    	}
    	if(key != null) {
    		key.cancel();
    		keys.remove(key);
    	}
    }
    
    @Override
	@SuppressWarnings("unchecked")
	public void run() {     
    	while(isAlive) {
            WatchKey key;
            // take() blocks until a key is signalled; an interrupt ends the thread for good.
            try { key = watcher.take(); }
            catch (InterruptedException x) { x.printStackTrace(); return; }
    
            // The maps are read under the lock that add and remove hold, so a key that signals
            // while its directory is being registered is found once the registration is stored.
            Path dir;
            synchronized(this) { dir = keys.get(key); }
            if (dir == null)
            	continue;
    
            for (WatchEvent<?> event : key.pollEvents()) {
                WatchEvent.Kind kind = event.kind();
    
                // OVERFLOW means some events were dropped and carries no file name, so it cannot
                // be routed to a file listener.
                if (kind == StandardWatchEventKinds.OVERFLOW) {
                	System.out.println("File Watcher overflow.");
                    continue; 
                }
    
                WatchEvent<Path> ev = (WatchEvent<Path>)event;
                // The event context is a name relative to the watched directory, so resolving it
                // rebuilds the file path used as the listener key.
                Path path = dir.resolve(ev.context());
                
                ArrayList<EventListener> fileListeners;
                synchronized(this) {
	                if(!listeners.keySet().contains(path))
	                	continue;
	                fileListeners = new ArrayList<EventListener>(listeners.get(path));
                }
                
                for(EventListener listener : fileListeners)
                	listener.onFileWatchEvent(kind, path);
            }
    
            // The listeners are told from copies, as a listener told of a deletion removes itself.
            // A failed reset means the directory can no longer be watched, for example because it
            // was deleted, so every listener for a file in it is told that the file was deleted.
            if (!key.reset()) {
                key.cancel();
                final Path keyPath;
                synchronized(this) { keyPath = keys.remove(key); }
                Platform.runLater(() -> {
                	synchronized(this) {
	                for(Path path : new ArrayList<Path>(listeners.keySet())) {
	                	if(path.getParent() != null && path.getParent().equals(keyPath)) {
	                		for(EventListener listener : new ArrayList<EventListener>(listeners.get(path)))
	                			listener.onFileWatchEvent(StandardWatchEventKinds.ENTRY_DELETE, path);
	                	}
	                }
                	}
                });
            }
        }
    }
    
    public interface EventListener {
    	
    	void onFileWatchEvent(WatchEvent.Kind kind, Path path);
    }
    
}
