package monitor.ui.view.editorview;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.TransferHandler;

/**
 * Transfer handler that opens files dropped on the editor's tabs, each in its own tab.
 */
@SuppressWarnings("serial")
class TextTabbedPaneTransferHandler extends TransferHandler {
	@Override
	public boolean canImport(TransferSupport support) {
		// The drop is forced to COPY so the source keeps its files.
		if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) && (support.getSourceDropActions() & COPY) == COPY) {
			support.setDropAction(COPY);
			return true;
		}
		return false;
	}

	@Override
	public boolean importData(TransferSupport support) {
		if (!canImport(support)) {
			return false;
		}
		try {
			@SuppressWarnings("unchecked")
			List<File> files = (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			for (File file : files) {
				((TextTabbedPane) support.getComponent()).openSingleFile(file);
			}
			return true;
		} catch (UnsupportedFlavorException | IOException e) {
			return false;
		}
	}
}
