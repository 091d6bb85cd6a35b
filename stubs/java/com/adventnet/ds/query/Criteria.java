// Stand-in for the persistence framework's query criteria; the stand-in filters on none.
package com.adventnet.ds.query;

public class Criteria {
}
