// Stand-in: the AIDA interface (hep.aida), served by no registry. Only the members that the
// project calls; AIDA objects themselves come from the caller.
package hep.aida;

public interface IAnnotation {
    boolean hasKey(String key);

    String value(String key);
}
