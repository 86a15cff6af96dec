package ru.sytario.smartService.utils;

/**
 * GsonXml target of XMLTransport.Vast. VAST replies are read through the DOM (advView.vast), so
 * no element is mapped here.
 */
public class XMLVast {
}
