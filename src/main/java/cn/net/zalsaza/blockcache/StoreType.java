package cn.net.zalsaza.blockcache;

/**
 * Kinds of store; declaration order fixes each constant's ordinal.
 */
public  enum StoreType
{
    ydb,
    /**
     * ya100 情况，reader
     */
    ya100reader,
    /// ya100 writer
    ya100writer;
}
