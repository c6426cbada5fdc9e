package tv.belsario.utils.Async;

/** A model that fills itself from an XML document. */
public interface XmlModel {

    void parse(String xml) throws Exception;
}
