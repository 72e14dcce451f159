/* Stand-in for VisAD's visad.FunctionType (VisAD is served by no registry): domain -> range. */
package visad;

public class FunctionType extends MathType {

    private final RealTupleType domain;
    private final MathType range;

    public FunctionType(MathType domain, MathType range) throws VisADException {
        if (domain instanceof RealType) {
            this.domain = new RealTupleType(new RealType[] { (RealType) domain });
        } else if (domain instanceof RealTupleType) {
            this.domain = (RealTupleType) domain;
        } else {
            throw new VisADException("FunctionType: domain must be a RealType or a RealTupleType");
        }
        // A null range is accepted here, whereas VisAD's FunctionType rejects it.
        this.range = range;
    }

    public RealTupleType getDomain() {
        return domain;
    }

    public MathType getRange() {
        return range;
    }
}
