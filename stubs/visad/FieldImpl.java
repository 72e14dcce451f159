/* Stand-in for VisAD's visad.FieldImpl (VisAD is served by no registry): a function whose samples are Data objects. */
package visad;

public class FieldImpl implements Data {

    private final FunctionType type;
    private final Set domainSet;
    private Data[] range;

    public FieldImpl(FunctionType type, Set domainSet) throws VisADException {
        this.type = type;
        this.domainSet = domainSet;
    }

    public MathType getType() {
        return type;
    }

    public Set getDomainSet() {
        return domainSet;
    }

    public int getLength() {
        return domainSet.getLength();
    }

    /**
     * Ignores copy: the array is cloned but its samples stay shared, whereas VisAD copies each
     * sample when copy is true.
     */
    public void setSamples(Data[] samples, boolean copy) throws VisADException {
        if (samples.length != getLength()) {
            throw new VisADException("FieldImpl.setSamples: " + samples.length + " samples for a domain of " + getLength());
        }
        range = samples.clone();
    }

    public Data getSample(int index) throws VisADException {
        return (null == range) ? null : range[index];
    }
}
