package com.ralnoro.email.client.execute;

/*synthetic*/ class DistributionElementsTab$1 {
}
