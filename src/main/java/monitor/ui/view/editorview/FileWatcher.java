/*
 * Polls one file for changes made elsewhere, as a TimerTask run by a java.util.Timer. Each run
 * compares the file's last-modified time and its read, write and execute flags with a snapshot
 * taken at construction. On a difference it calls onFileChangedOutside or
 * onFilePermissionsChangedOutside, then refreshes the snapshot. Callers wrap their own writes in
 * StartedModifying and EndModifying so those writes are not reported.
 */
package monitor.ui.view.editorview;

import java.awt.Container;
import java.io.File;
import java.util.TimerTask;

public abstract class FileWatcher extends TimerTask {
	Container parent;
	private final File file;
	private long timeStamp;
	private boolean couldWrite, couldRead, couldExecute;
	private boolean modifying;

	public FileWatcher(Container parent, File file) {
		this.parent = parent;
		this.file = file;
		timeStamp = file.lastModified();
		couldWrite = file.canWrite();
		couldRead = file.canRead();
		couldExecute = file.canExecute();
	}

	public FileWatcher(File file) {
		this(null, file);
	}

	@Override
	public void run() {
		// A content change wins over a permission change in the same run, and the flags are
		// refreshed with it, so only one callback fires. The snapshot is refreshed after the
		// callback, so if the callback throws, the next run reports the change again.
		if (!modifying)
			if (fileIsOutOfDate()) {
				onFileChangedOutside(file);
				timeStamp = file.lastModified();
				couldWrite = file.canWrite();
				couldRead = file.canRead();
				couldExecute = file.canExecute();
			} else if(filePermissionsChanged()){
				onFilePermissionsChangedOutside(file);
				couldWrite = file.canWrite();
				couldRead = file.canRead();
				couldExecute = file.canExecute();
			}		
	}

	public boolean fileIsOutOfDate() {
		long currTimeStamp = file.lastModified();
		return timeStamp != currTimeStamp;
	}
	
	public boolean filePermissionsChanged() {
		boolean changedWrite = couldWrite != file.canWrite();
		boolean changedRead = couldRead != file.canRead();
		boolean changedExecute = couldExecute != file.canExecute();
		return changedWrite || changedRead || changedExecute;
	}


	protected abstract void onFileChangedOutside(final File file);
	protected abstract void onFilePermissionsChangedOutside(final File file);
	
	public void StartedModifying() {
		modifying = true;
	}

	public void EndModifying() {
		// Re-reading the timestamp makes the caller's own write count as already seen; the
		// permission flags are not re-read here.
		timeStamp = file.lastModified();
		modifying = false;
	}

	public Container getParentContainer() {
		return parent;
	}
}
