/*
 * Fetches XML over HTTP and turns XML text into DOM trees or mapped objects. api sends an
 * asynchronous GET that follows redirects and times out after 60 seconds, using a cookie store
 * shared by every call. It decodes the body as UTF-8 and hands it to the callback. rootTag and
 * document parse a string with DOM. Multibanner and Vast map XML to classes through the GsonXml of
 * one lazily created shared instance.
 */
package ru.sytario.smartService.utils;

import androidx.annotation.Nullable;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.stanfy.gsonxml.GsonXml;
import com.stanfy.gsonxml.GsonXmlBuilder;
import com.stanfy.gsonxml.XmlParserCreator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.sytario.common.data.ResponseObject;
import ru.sytario.common.tools.GlobalVar;

public class XMLTransport {

    public GsonXml gsonXml;
    private static final String TAG = XMLTransport.class.getSimpleName();
	protected static XMLTransport transport = null;
	protected static CookieStore cookieStore = null;

    public XMLTransport() {
        // GsonXml gets its pull parsers from this creator; checked exceptions from the factory are
        // wrapped as unchecked so createParser fits the interface.
        XmlParserCreator parserCreator = new XmlParserCreator() {

            @Override
            public XmlPullParser createParser() {
                try {
                    return XmlPullParserFactory.newInstance().newPullParser();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };

        gsonXml = new GsonXmlBuilder()
                .setXmlParserCreator(parserCreator)
                .create();
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards, so
     * Multibanner and Vast reuse one GsonXml.
     */
    public static XMLTransport getInstance() {
        if (transport == null) {
            transport = new XMLTransport();
        }
        return transport;
    }

    public void api(final String sUrl, @Nullable final ResponseObject.LoaderAll aCallback) {
        Log.i(TAG, "url:" + sUrl);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setEnableRedirects(true);
        // The static store is built once from the application context, so cookies carry over
        // between calls and across instances.
        if (cookieStore == null) cookieStore = new PersistentCookieStore(GlobalVar.GlobalVars().app());
        client.setCookieStore(cookieStore);
        // The value is in milliseconds: 60000 is 60 seconds.
        client.setTimeout(60000);

        // Taken before the request starts, so loadTime covers the whole round trip; a start at
        // 1000 ms and a finish at 1450 ms give 450.
        final Date tmStart = new Date();
        client.get(sUrl,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                        final long loadTime = new Date().getTime() - tmStart.getTime();
                        Log.i(TAG, "FINISH:" + sUrl + " status:" + statusCode + " loadTime:" + loadTime);

                        // A null body reaches onLoad as an empty string. If decoding fails, or
                        // memory runs out, the method returns early and the callback never hears
                        // of the request.
                        String message = "";
                        if (binaryData != null) {
                            try {
                                message = new String(binaryData, "UTF-8");
                            } catch (UnsupportedEncodingException | OutOfMemoryError e) {
                                e.printStackTrace();
                                return;
                            }
                        }

                        if (aCallback != null) aCallback.onLoad(message);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                        if (aCallback != null) {
                            aCallback.onError(statusCode);
                        }
                    }

                });
    }

    /**
     * Returns the document element's name, so "<VAST version='3.0'>…</VAST>" gives "VAST". A parse
     * or read failure is logged and yields an empty string.
     */
    public String rootTag(String xml) {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            Element root = document.getDocumentElement();
            return root.getTagName();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Parses the same way as rootTag but returns the whole tree, or null on failure, so callers
     * need a null check.
     */
    public Document document(String xml) {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            return documentBuilder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Maps the XML onto XmlMultibanner with the shared instance's GsonXml.
     */
    public static XmlMultibanner Multibanner(String xml) {
        return XMLTransport.getInstance().gsonXml.fromXml(xml, XmlMultibanner.class);
    }

    /**
     * Maps the XML onto XMLVast the same way.
     */
    public static XMLVast Vast(String xml) {
        return XMLTransport.getInstance().gsonXml.fromXml(xml, XMLVast.class);
    }

}
