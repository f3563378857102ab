for $o in /orders/order return xs:integer($o/@qty)
