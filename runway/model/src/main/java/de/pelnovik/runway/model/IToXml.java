package de.pelnovik.runway.model;

/**
 * A part of a {@link RunwayApp} journal that writes itself as xml.
 */
public interface IToXml {

    void toXmlString(StringBuilder stringBuilder);
}
