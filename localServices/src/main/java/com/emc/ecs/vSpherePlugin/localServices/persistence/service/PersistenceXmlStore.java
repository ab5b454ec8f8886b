package com.emc.ecs.vSpherePlugin.localServices.persistence.service;

import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.channels.FileLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * XML-backed store. Subclasses give the root tag, the empty value and the conversion. Reads take
 * the shared lock and writes take the exclusive lock.
 */
public abstract class PersistenceXmlStore extends PersistenceStore {
	private static final EcsLogger _logger = ECSLogFactory.getLogger(PersistenceXmlStore.class);

	/**
	 * Here path setup failures are logged, where the base constructor passes over them.
	 */
	protected PersistenceXmlStore() {
		try {
			initializeFilePath();
		} catch (IOException e) {
			_logger.error("Was unable to create path for persistent store\n" + e.toString());
		}
	}

	// when reading xml, a new line can be read as a new node. this will remove
	// this kind of nodes from the doc.
	public static void removeWhitespaceNodes(Element e) {
		NodeList children = e.getChildNodes();
		// Goes backwards because removing a child shrinks the live NodeList. Going forwards would
		// skip the node after each removal.
		for (int i = children.getLength() - 1; i >= 0; i--) {
			Node child = children.item(i);
			if (child instanceof Text && ((Text) child).getData().trim().length() == 0) {
				e.removeChild(child);
			} else if (child instanceof Element) {
				removeWhitespaceNodes((Element) child);
			}
		}
	}

	protected Document createEmptyXmlDoc() throws ParserConfigurationException {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();

		DocumentBuilder domBuilder = domFactory.newDocumentBuilder();

		return domBuilder.newDocument();
	}

	/**
	 * Null file and lock make the write open the file and take and release its own exclusive lock.
	 */
	protected void lockAndWriteXmlDocToFile(Document doc) throws PluginServiceException {
		writeXmlDocToFile(null, null, doc);
	}

	/**
	 * A caller that already holds the file and lock passes both, and neither is released here. The
	 * document is serialized before locking, so the lock covers only the truncate and write. If no
	 * lock comes within the wait, the write fails with CANNOT_STORE_TASKS.
	 */
	protected void writeXmlDocToFile(RandomAccessFile file, FileLock lock, Document doc) throws PluginServiceException {
		if (!_path.exists()) {
			// The nested write from createInitialFileContent finds the file existing, so this step
			// does not recur.
			createFile();
		}
		boolean releaseResources = false;
		try {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			// for better readability. it adds lines & spaces:
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);

			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);
			String xmlString = sw.toString();
			if (file == null && lock == null) {
				releaseResources = true;
				file = new RandomAccessFile(_path, "rw");
				lock = aquireExclusiveLock(file);
				if (lock == null) {
					_logger.error("Unable to acquire a write lock");
					throw new PluginServiceException(ErrorCode.CANNOT_AQUIRE_EXCLUSIVE_LOCK);
				}
			}
			// Truncating first stops a shorter document from leaving the tail of an older one.
			file.setLength(0);// truncate old file.

			file.write(xmlString.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new PluginServiceException(ErrorCode.CANNOT_STORE_TASKS, e);
		} finally {
			if (releaseResources) {
				releaseResources(lock, file);
			}
		}
	}

	/**
	 * A missing file gives getEmptyDocStructure() without locking. Null file and lock make this
	 * method lock and release by itself.
	 */
	protected Object readXml(RandomAccessFile file, FileLock lock, boolean decrypt) throws PluginServiceException {
		boolean releaseResources = false;
		Object objectFromXml = null;
		if (!_path.exists()) {
			return getEmptyDocStructure();
		}

		int counter = 1;
		// An empty file may be a writer's truncate before its write. Sleeps grow by 100 ms, 100
		// through 9900, about 495 seconds in all. After that, or on an interrupt, the read goes
		// ahead.
		while (_path.length() == 0) {
			try {
				Thread.sleep(counter * 100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
			if (++counter == 100) {
				break;
			}
		}
		if (_path == null) {
			throw new PluginServiceException(ErrorCode.XML_FILE_PATH_IS_NULL);
		}

		try {
			if (file == null && lock == null) {
				releaseResources = true;
				// for reading, we need to init a read lock first:
				file = new RandomAccessFile(_path, "r");
				lock = aquireSharedLock(file);
				if (lock == null) {
					_logger.error("Unable to acquire a read lock");
					throw new PluginServiceException(ErrorCode.CANNOT_AQUIRE_SHARED_LOCK);
				}
			}
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// the stored documents never carry a DOCTYPE, so reject external entities
			domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
			// Parsing goes through the locked file's descriptor. The no-close wrapper stops the
			// parser from closing it and dropping the lock.
			FileInputStream inStream = new FileInputStreamNoClose(file.getFD());
			Document doc = domBuilder.parse(inStream);

			if (!doc.getDocumentElement().getNodeName().equals(getDocRoot())) {
				_logger.error("Invalid document root: " + doc.getDocumentElement().getNodeName());
			}
			objectFromXml = convertDocToObject(doc, decrypt);
		} catch (Exception e) {
			_logger.error("Error parsing xml", e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.CANNOT_PARSE_DEPLOYMENT_CFG);
		} finally {
			if (releaseResources) {
				releaseResources(lock, file);
			}
		}
		return objectFromXml;
	}

	/**
	 * Any failure, runtime errors included, comes out as CANNOT_READ_PERSISTENT_XML.
	 */
	protected Object lockAndReadXml(boolean decrypt) throws PluginServiceException {
		try {
			return readXml(null, null, decrypt);
		} catch (Throwable ex) {
			_logger.error("Failed to read xml file", ex);
			throw new PluginServiceException(ex.getMessage(), ErrorCode.CANNOT_READ_PERSISTENT_XML);
		}
	}

	abstract protected Object getEmptyDocStructure();

	abstract protected String getDocRoot();

	abstract protected Object convertDocToObject(Document doc, boolean decrypt);

	class FileInputStreamNoClose extends FileInputStream {

		public FileInputStreamNoClose(FileDescriptor fdObj) {
			super(fdObj);
		}

		public void close() {
			// no op. when the parser closes the stream it won't close the
			// underlying channel&FD.
		}
	}

}
