package mivivia;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

/** Prints the plot panel image, scaled to fit a single page
	 */
final class PageFramePrintable implements Printable {
		
		// Constructors ----------------------------------------------------
		
		PageFramePrintable(MiviViaJFrame frame, PageFormat pf) {
			this.frame = frame;
			pageFormat = pf; }
		
		// Implementation (Printable) --------------------------------------
		
		public int print(Graphics g, PageFormat pf, int page) {
			// Only one page exists; any other index ends the print job.
			if (page == 0) {
				AffineTransform xform = new AffineTransform();
				BufferedImage im = frame.plotPanel.renderImage(true);
				Graphics2D g2 = (Graphics2D)g;

				// Takes the smaller scale so the image fits both dimensions without distortion; a
				// 936×648 image on a 468×648 area gives min(0.5, 1.0) = 0.5.
				double ratio = Math.min(
						pageFormat.getImageableWidth() / im.getWidth(),
						pageFormat.getImageableHeight() / im.getHeight());

				// Translates before scaling so the offset is in page units, not scaled units.
				xform.translate(
						pageFormat.getImageableX(),
						pageFormat.getImageableY());
				xform.scale(ratio, ratio);
				g2.drawRenderedImage(frame.plotPanel.renderImage(true), xform);
				return (PAGE_EXISTS); }
			else return(NO_SUCH_PAGE); }

		// Privates --------------------------------------------------------
		
		/** The page format used for placing and scaling the image */
		private PageFormat pageFormat;
		/** The frame to print */
		private MiviViaJFrame frame;

	}
